/*
 * Turns forecast values into what screens, services and widgets show, and performs small system
 * chores. Unit helpers take the API's "us" values and return converted numbers or formatted text.
 * Icon and background lookups map forecast icon names to drawables, each with its own fallback.
 * Time helpers format seconds or milliseconds in a named zone or the device zone, and location
 * keys join coordinates into the text the weather cache uses. Other helpers read assets, parse
 * forecast JSON, wrap and unwrap the proxy's Base64, check system state, refresh the four widget
 * providers and schedule the daily news alarm. Many public methods are aliases of one
 * implementation, so changing that implementation changes them all.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebStorage;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.Precipitation;
import com.jaldetia.hourlyforecast.realtime.weather.models.Pressure;
import com.jaldetia.hourlyforecast.realtime.weather.models.WindSpeed;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.news.ScreenStateReceiver;
import com.jaldetia.hourlyforecast.realtime.weather.news.WeatherNewsSettings;
import com.jaldetia.hourlyforecast.realtime.weather.service.LockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.KWidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.NewWidgetProviderTrans;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProviderTrans;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by screens, services and widgets. Forecast values arrive in the API's
 * "us" units: temperatures in °F, wind in mph, precipitation in in/h, pressure in hPa, times in
 * seconds.
 */
public class WeatherUtils {

    /**
     * The one loading dialog shown by showLoading and closed by hideLoading.
     */
    private static ProgressDialog loadingDialog;

    /**
     * The subtraction yields a double, so 5 and 9 never divide as integers. 212 °F gives 180 * 5 /
     * 9 = 100, 32 °F gives 0, and nothing is rounded.
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * This and the next three methods only delegate to fahrenheitToCelsius.
     */
    public static double convertFtoC(double fahrenheit) {
        return fahrenheitToCelsius(fahrenheit);
    }

    public static double toCelsius(double fahrenheit) {
        return fahrenheitToCelsius(fahrenheit);
    }

    public static double convertFahrenheitToCelsius(double fahrenheit) {
        return fahrenheitToCelsius(fahrenheit);
    }

    public static double convertTemperature(double fahrenheit) {
        return fahrenheitToCelsius(fahrenheit);
    }

    /**
     * Rounded temperature as shown on the big number: 1 to 9 get a leading zero ("07"), like the
     * home page and the lock screen.
     */
    public static String formatTemperature(long temperature) {
        // Only 1 to 9 are padded. 0 stays "0", 10 stays "10", and -5 stays "-5".
        if (temperature > 0 && temperature < 10) {
            return "0" + temperature;
        }
        return String.valueOf(temperature);
    }

    public static double inchToMm(double inches) {
        // Exactly 25.4 mm per inch, so 0.1 in/h gives 2.54 mm/h, unrounded. The three methods
        // below delegate here.
        return inches * 25.4;
    }

    public static double inchToMillimeter(double inches) {
        return inchToMm(inches);
    }

    public static double toMillimeters(double inches) {
        return inchToMm(inches);
    }

    public static double convertPrecipitation(double inches) {
        return inchToMm(inches);
    }

    public static String hpaToMmHg(double hPa) {
        // 0.750062 mmHg per hPa, rounded to a whole number. 1013.25 hPa gives about 760.0003,
        // shown as "760". DecimalFormat rounds half to even.
        return new DecimalFormat("0").format(hPa * 0.750062);
    }

    public static String convertPressureMmHg(double hPa) {
        return hpaToMmHg(hPa);
    }

    public static String hpaToAtm(double hPa) {
        // 1013.25 hPa gives about 1.0000, shown as "1.00". DecimalFormat uses the default locale's
        // decimal separator, so some locales show "1,00".
        return new DecimalFormat("0.00").format(hPa * 0.000986923);
    }

    public static String convertPressureAtm(double hPa) {
        return hpaToAtm(hPa);
    }

    public static String toAtm(double hPa) {
        return hpaToAtm(hPa);
    }

    /**
     * One millibar is one hectopascal.
     */
    public static String hpaToMbar(double hPa) {
        // Rounds only, with no conversion. 1013.6 shows as "1014".
        return new DecimalFormat("0").format(hPa);
    }

    public static String convertPressureMbar(double hPa) {
        return hpaToMbar(hPa);
    }

    public static String toMbar(double hPa) {
        return hpaToMbar(hPa);
    }

    /**
     * The hPa value rounded to a whole number.
     */
    public static String formatPressure(double hPa) {
        return new DecimalFormat("0").format(hPa);
    }

    public static double mphToKmh(double mph) {
        // Exactly 1.609344 km per mile, so 10 mph gives 16.09344 km/h, unrounded.
        return mph * 1.609344;
    }

    public static double convertWindSpeedKmh(double mph) {
        return mphToKmh(mph);
    }

    public static double toKmPerHour(double mph) {
        return mphToKmh(mph);
    }

    public static double mphToMps(double mph) {
        // Exactly 0.44704 m/s per mph, so 10 mph gives 4.4704 m/s, unrounded.
        return mph * 0.44704;
    }

    public static double mphToMetersPerSecond(double mph) {
        return mphToMps(mph);
    }

    public static double convertWindSpeedMps(double mph) {
        return mphToMps(mph);
    }

    public static double toMetersPerSecond(double mph) {
        return mphToMps(mph);
    }

    /**
     * "value unit" in the unit chosen under key_wind_speed_unit: 0 km/h, 1 mph, 2 m/s. Unknown
     * codes show km/h, as the settings screen does.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // An unset preference reads as 0, so km/h is the default.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 1) {
            // Rounding happens after conversion. 10 mph shows "10" here, 4.4704 m/s rounds to "4"
            // below, and 16.09 km/h rounds to "16" in the last branch.
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        } else if (unit == 2) {
            return Math.round(mphToMps(mph)) + " " + context.getString(R.string.distance_mpers);
        }
        return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
    }

    public static String getUnitLabel(Context context, Precipitation type) {
        // A null type throws NullPointerException at the switch, and each overload below does the
        // same.
        switch (type) {
            case mm:
                return context.getString(R.string.mm_str);
            case in:
                return context.getString(R.string.inch_str);
            default:
                return type.getValue();
        }
    }

    /**
     * inHg has no string of its own and shows its value text.
     */
    public static String getUnitLabel(Context context, Pressure type) {
        switch (type) {
            case mmHg:
                return context.getString(R.string.mmhg_str);
            case hPa:
                return context.getString(R.string.hpa_str);
            case mbar:
                return context.getString(R.string.mbar_str);
            default:
                return type.getValue();
        }
    }

    /**
     * Knot and Fts have no string of their own and show their value text.
     */
    public static String getUnitLabel(Context context, WindSpeed type) {
        switch (type) {
            case Mph:
                return context.getString(R.string.MPH);
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_mpers);
            default:
                return type.getValue();
        }
    }

    /**
     * Icon for a forecast icon name ("clear-day", "partly-cloudy-night", ...). An empty, null or
     * unknown name gives the default icon.
     */
    public static int getIconResource(String icon) {
        // A switch on a null String throws NullPointerException, so null is handled before the
        // switch. An empty name falls through to default.
        if (icon == null) {
            return R.drawable.ic_weather_default;
        }
        // Matching is exact and case-sensitive, so "Rain" gets the default icon.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "cloudy":
                return R.drawable.ic_weather_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            case "hail":
                return R.drawable.ic_weather_hail;
            case "thunderstorm":
                return R.drawable.ic_weather_thunderstorm;
            case "tornado":
                return R.drawable.ic_weather_tornado;
            default:
                return R.drawable.ic_weather_default;
        }
    }

    /**
     * This and the aliases below all return getIconResource's drawable for the same name.
     */
    public static int getIconRes(String icon) {
        return getIconResource(icon);
    }

    public static int getIconResId(String icon) {
        return getIconResource(icon);
    }

    public static int getDayIconResource(String icon) {
        return getIconResource(icon);
    }

    public static int getHourlyIconResource(String icon) {
        return getIconResource(icon);
    }

    public static int getWeatherIcon(String icon) {
        return getIconResource(icon);
    }

    public static int getWeatherIconRes(String icon) {
        return getIconResource(icon);
    }

    public static int getWeatherIconResource(String icon) {
        return getIconResource(icon);
    }

    public static int iconResource(String icon) {
        return getIconResource(icon);
    }

    public static int getSummaryIcon(String icon) {
        return getIconResource(icon);
    }

    public static int getLargeIcon(String icon) {
        return getIconResource(icon);
    }

    public static int getSmallIcon(String icon) {
        return getIconResource(icon);
    }

    /**
     * Full-screen background (home page, lock screen) for a forecast icon name. An empty, null or
     * unknown name gives bg1, the home page's default.
     */
    public static int getBackgroundRes(String icon) {
        // The null check comes first for the same reason as in getIconResource.
        if (icon == null) {
            return R.drawable.bg1;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_weather_clear_day;
            case "clear-night":
                return R.drawable.bg_weather_clear_night;
            case "rain":
                return R.drawable.bg_weather_rain;
            case "snow":
                return R.drawable.bg_weather_snow;
            case "sleet":
                return R.drawable.bg_weather_sleet;
            case "wind":
                return R.drawable.bg_weather_wind;
            case "fog":
                return R.drawable.bg_weather_fog;
            case "cloudy":
                return R.drawable.bg_weather_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_weather_partly_cloudy_night;
            case "hail":
                return R.drawable.bg_weather_hail;
            case "thunderstorm":
                return R.drawable.bg_weather_thunderstorm;
            case "tornado":
                return R.drawable.bg_weather_tornado;
            default:
                return R.drawable.bg1;
        }
    }

    public static int getBackgroundImage(String icon) {
        return getBackgroundRes(icon);
    }

    /**
     * Widget background for a forecast icon name. An empty, null or unknown name gives the
     * partly-cloudy-day background, the one the empty widget shows.
     */
    public static int getBackgroundResource(String icon) {
        if (icon == null) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        // "partly-cloudy-day" has no case of its own. It reaches default, which returns that same
        // background.
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            case "hail":
                return R.drawable.hail_widget_bg;
            case "thunderstorm":
                return R.drawable.thunderstorm_widget_bg;
            case "tornado":
                return R.drawable.tornado_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }

    public static int backgroundResource(String icon) {
        return getBackgroundResource(icon);
    }

    /**
     * The summary as shown: the forecast's own English text (the app ships no translations).
     */
    public static String translateSummary(String summary, Context context) {
        // context is not read, and the text is returned unchanged, including null.
        return summary;
    }

    public static String getSummaryText(String summary, Context context) {
        return translateSummary(summary, context);
    }

    public static String getLocalizedSummary(String summary, Context context) {
        return translateSummary(summary, context);
    }

    /**
     * 16-point compass abbreviation of a bearing in degrees (0 = wind from the north).
     */
    public static String getWindDirection(double bearing, Context context) {
        // Sixteen points 22.5° apart, clockwise from north.
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // Java's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // bearing into [0, 360). For example, -30 becomes 330.
        double degrees = ((bearing % 360) + 360) % 360;
        // Rounds to the nearest point, and % 16 folds 360° back to N. 350 / 22.5 = 15.56 rounds to
        // 16, giving index 0, "N". 100 / 22.5 = 4.44 gives index 4, "E".
        return points[(int) Math.round(degrees / 22.5) % 16];
    }

    public static String getWindDirectionName(double bearing, Context context) {
        return getWindDirection(bearing, context);
    }

    /**
     * Only rain, snow and sleet are shown; a null, empty or other type is hidden.
     */
    public static boolean isPrecipTypeHidden(Context context, String precipType) {
        // Calling equalsIgnoreCase on the literal handles null. "Rain" is shown and null is
        // hidden.
        return !("rain".equalsIgnoreCase(precipType) || "snow".equalsIgnoreCase(precipType)
                || "sleet".equalsIgnoreCase(precipType));
    }

    public static boolean isUnknownPrecipType(Context context, String precipType) {
        return isPrecipTypeHidden(context, precipType);
    }

    /**
     * Snow gets the snow label, every other type the rain label, as on the home page.
     */
    public static String getPrecipTypeLabel(Context context, String precipType) {
        // Case is ignored, so "SNOW" gets the snow label. Sleet and null get the rain label.
        if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.ChanceSnow);
        }
        return context.getString(R.string.ChanceRain);
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        return getPrecipTypeLabel(context, precipType);
    }

    /**
     * Milliseconds in the device zone.
     */
    public static String formatTime(long millis, String pattern) {
        // Uses the device zone and default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Milliseconds in the zone with the given id (e.g. "Europe/Paris").
     */
    public static String formatTime(long millis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a misspelled id formats
        // in UTC instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * Weekday and date of a time given in seconds, e.g. "Mon, Jan 5".
     */
    public static String formatDate(long seconds, String timeZoneId, Context context) {
        // getBestDateTimePattern orders the skeleton fields for the locale. US English gives "Mon,
        // Jan 5", and other locales may order the parts differently.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd");
        // Multiplying by 1000L keeps the arithmetic in long, so 1700000000 s becomes 1700000000000
        // ms without overflow.
        return formatTime(seconds * 1000L, timeZoneId, pattern);
    }

    /**
     * Short weekday name of a time given in seconds, e.g. "Mon".
     */
    public static String formatDay(long seconds, String timeZoneId, Context context) {
        return formatTime(seconds * 1000L, timeZoneId, "EEE");
    }

    /**
     * The weather cache key of a place: the two doubles joined by a comma, e.g. "21.03,105.85",
     * exactly as the writers of the cache build it.
     */
    public static String formatLocationKey(double lat, double lng) {
        // Concatenating a double uses Double.toString, so 21.0 gives "21.0", not "21". The key
        // must match the cache writers' text digit for digit.
        return lat + "," + lng;
    }

    public static String buildLocationKey(double lat, double lng) {
        return formatLocationKey(lat, lng);
    }

    public static String buildAddressId(double lat, double lng) {
        return formatLocationKey(lat, lng);
    }

    public static String getLocationKey(double lat, double lng) {
        return formatLocationKey(lat, lng);
    }

    /**
     * Saved searches are keyed by the trimmed, lower-case query.
     */
    public static String toSearchKey(String query) {
        // "  Paris " becomes "paris". A null query throws NullPointerException.
        return query.trim().toLowerCase(Locale.getDefault());
    }

    /**
     * The place in ApplicationModules.getAddressList whose cache key is id, or null. A current
     * location without coordinates has no key and never matches.
     */
    public static Address getAddressById(Context context, String id) {
        // A linear scan on each call. When two places share a key, the first in list order wins.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (Address address : addresses) {
            if (address.getGeometry() != null
                    && formatLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(id)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Whole text of the bundled asset with this name, or "" when it cannot be read.
     */
    public static String getStringData(Context context, String name) {
        try {
            // The finally block closes the stream even when reading fails midway.
            InputStream in = context.getAssets().open(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read() returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Decoding runs once all bytes are in, so a UTF-8 character split across two
                // chunks stays whole.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Forecast JSON to WeatherEntity; null when the text is null or not a forecast.
     */
    public static WeatherEntity parseWeather(String json) {
        try {
            // Gson returns null for null or empty text. Malformed or mismatched JSON throws
            // JsonSyntaxException, which is a JsonParseException and is caught here.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method and loadWeatherData only delegate to parseWeather.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        return parseWeather(json);
    }

    public static WeatherEntity loadWeatherData(String json) {
        return parseWeather(json);
    }

    /**
     * AlarmService hands over the decoded response body of its forecast request (its callback
     * names it url/latLng), so this parses it like parseWeather.
     */
    public static WeatherEntity parseWeatherResponse(String response) {
        return parseWeather(response);
    }

    /**
     * The proxy's ?param= value: URL-safe Base64 of the UTF-8 query, no padding, no line breaks.
     */
    public static String encodeParam(String query) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and padding is dropped. For example,
        // "a" encodes as "YQ" rather than "YQ==", so the value can go into a URL unescaped.
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encodeUrl(String text) {
        try {
            // URLEncoder writes a space as '+'. Every Java platform supports UTF-8, so the catch
            // only converts the checked exception into an unchecked one.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The proxy's reply is URL-safe Base64 of the UTF-8 body. Null for a null body or one that is
     * not Base64.
     */
    public static String decodeResponse(String body) {
        if (body == null) {
            return null;
        }
        try {
            // trim drops surrounding whitespace, such as a trailing newline, before decoding.
            // Base64.decode throws IllegalArgumentException on bad input, which becomes null.
            return new String(Base64.decode(body.trim(), Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode. Null and a not-connected network both count as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean is12HourFormat(Context context) {
        // The text "true" or "false" written by the settings code. Null or any other text reads as
        // false, which means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheit(Context context) {
        // Same reading rule as is12HourFormat, so an unset value means °C.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * No setting offers the short "region, country" form, so the full geocoded address is always
     * used.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return true;
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationSettingEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough. False only when both GPS and network location are off.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when a task of the package is alive (the system lists only the caller's own tasks).
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many tasks as the system will return.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches only on the fully qualified class name of the service component.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drawing over other apps; always allowed below Android 6.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Below Android 6 (API 23) this permission is granted at install, so no check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasLockScreenPermission(Context context) {
        return hasOverlayPermission(context);
    }

    public static boolean isLockScreenAllowed(Context context) {
        return hasOverlayPermission(context);
    }

    /**
     * Opens the system overlay-permission screen; the answer comes back as request 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // The activity's onActivityResult receives request code 1102. Nothing is started below
            // Android 6.
            activity.startActivityForResult(intent, 1102);
        }
    }

    public static void requestLockScreenPermission(Activity activity) {
        requestOverlayPermission(activity);
    }

    /**
     * Overlay permission granted for the weather news card (request 1002): turn the card on.
     */
    public static void handleOverlayResult(Activity activity) {
        // The permission is not checked here again. The card is switched on unconditionally.
        WeatherNewsSettings.setWeatherNewsEnabled(activity, true);
    }

    public static void stopLockScreen(Context context) {
        // Stops the LockScreen service. stopService returns normally when the service is not
        // running.
        context.stopService(new Intent(context, LockScreen.class));
    }

    /**
     * Redraws every placed widget of the four providers by sending each its
     * APPWIDGET_UPDATE broadcast, which reaches the provider's onUpdate.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only these four providers are refreshed, so a new widget provider must be added to this
        // list.
        Class<?>[] providers = {WidgetProvider.class, NewWidgetProviderTrans.class,
                KWidgetProvider.class, WidgetProviderTrans.class};
        for (Class<?> provider : providers) {
            // Returns an empty array when none of this provider's widgets are placed. The
            // broadcast is still sent, with that empty array.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // An explicit intent, so only this provider receives the update.
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * This and the methods below only call updateWidgets.
     */
    public static void updateAllWidgets(Context context) {
        updateWidgets(context);
    }

    public static void refreshWidgets(Context context) {
        updateWidgets(context);
    }

    public static void prepareRefresh(Context context) {
        updateWidgets(context);
    }

    public static void onWeatherSaved(Context context) {
        updateWidgets(context);
    }

    public static void notifyWeatherDataChanged(Context context) {
        updateWidgets(context);
    }

    public static void notifyLocationsChanged(Context context) {
        updateWidgets(context);
    }

    /**
     * Indeterminate progress dialog, not cancelable.
     */
    public static MaterialDialog createDialog(Context context) {
        // progress(true, 0) makes it indeterminate. The dialog is built but not shown, so the
        // caller must call show().
        return new MaterialDialog.Builder(context)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showLoading(Context context, String message) {
        // Closes any earlier dialog first, so a second call replaces the first instead of leaving
        // it on screen untracked.
        hideLoading();
        // A dialog needs an Activity context to show. An application context makes show() fail.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the static field does not keep an old
        // activity's dialog alive.
        loadingDialog = null;
    }

    /**
     * Sizes a dialog's content view to a percentage of the screen; a percentage of 0 or less
     * means wrap content.
     */
    public static void resizeDialog(Context context, View content, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer arithmetic, multiplying before dividing. 1080 px at 90% gives 1080 * 90 / 100 =
        // 972 px.
        int width = widthPercent > 0 ? metrics.widthPixels * widthPercent / 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = heightPercent > 0 ? metrics.heightPixels * heightPercent / 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Existing params are changed in place, which keeps their subclass and margins.
        // setLayoutParams is still called so the view lays out again.
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        content.setLayoutParams(params);
    }

    /**
     * Plain colour instead of the weather picture on the home background.
     */
    public static void applyBackgroundColor(Activity activity, int colorRes, ImageView imageView) {
        // Removing the image lets the background colour show through the ImageView.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
    }

    /**
     * Shows or hides the soft keyboard over the activity.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the decor view when nothing has focus, so there is always a window token
        // to hide the keyboard with.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (visible) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears what earlier radar pages stored in the WebView, so the overlay named in the new URL
     * is the one shown.
     */
    public static void prepareRadar(Context context) {
        // Deletes all Web Storage data of every WebView in the app, not only the radar page's.
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * First run: writes the default temperature, time and distance choices of Settings under
     * their string keys where nothing is stored yet.
     */
    public static void prepareFirstLaunch(Context context) {
        // Fully qualified because android.provider.Settings is imported under the same simple
        // name.
        com.jaldetia.hourlyforecast.realtime.weather.models.Settings defaults =
                new com.jaldetia.hourlyforecast.realtime.weather.models.Settings();
        // Null means the key was never written. A stored "false" is left as it is.
        if (PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context) == null) {
            // Booleans are stored as text by concatenation, "true" or "false". is12HourFormat and
            // isFahrenheit read them back with parseBoolean.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + defaults.isTemperatureF, context);
        }
        if (PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context) == null) {
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + defaults.isTimeFormat12, context);
        }
        if (PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context) == null) {
            PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "" + defaults.isDistanceKm, context);
        }
    }

    /**
     * Daily alarm at 07:00 to news.ScreenStateReceiver. The PendingIntent matches the one
     * WeatherNewsSettings cancels (request code 1, same component); the receiver reads the
     * "seAlarmClock" extra.
     */
    public static void scheduleWeatherNewsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", "WEATHER_NEWS");
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras. Calling
        // again replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If 07:00 today has passed, or is exactly now, the first run moves to tomorrow. Called at
        // 09:15, it first fires at 07:00 the next day. Called at 06:30, it fires at 07:00 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Repeats every 24 hours from the first time. RTC_WAKEUP uses wall-clock time and wakes
        // the device. Newer Android versions may deliver repeating alarms inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
