package com.jaldetia.hourlyforecast.realtime.weather.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps per-widget state in two places. One is a JSON string in preferences that maps each widget
 * id to its address_id and address_position; the other is a set of static in-memory collections
 * for refresh progress. Each read parses the whole string and each save rewrites it, and missing
 * entries come back as -1 or "" instead of an exception. The in-memory state lasts only as long as
 * the process.
 */
public class WidgetStateStore {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address id it is refreshing; an empty string means finished while
     * the key is kept.
     */
    private static Map<Integer, String> refreshingWidgets = new HashMap<>();
    /**
     * Holds address ids with a weather request in flight; the provider reads it to avoid a second
     * request and removes an id before a forced refresh.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();
    /**
     * The receiver that registerClockReceiver registered, so that unregisterClockReceiver removes
     * that same one.
     */
    private static ClockReceiver clockReceiver;

    public static boolean isWidgetRefreshing(int widgetId) {
        // True only when the widget has an entry and its value is non-empty, so an entry blanked
        // by clearWidgetRefreshing counts as idle.
        return refreshingWidgets.containsKey(widgetId) && !refreshingWidgets.get(widgetId).isEmpty();
    }

    public static int getAddressPosition(Context context, int appWidgetId) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            // An empty stored string means no widget has been saved yet; "{}" lets parsing go on,
            // and the missing key then throws into the catch.
            if (widgetIDUpdateDate.isEmpty())
                widgetIDUpdateDate = "{}";

            JSONObject widgetsIDJSONObj = new JSONObject(widgetIDUpdateDate);
            JSONObject jsonData = widgetsIDJSONObj.getJSONObject(String.valueOf(appWidgetId));
            return jsonData.getInt("address_position");
        } catch (Exception ex) {

        }
        // -1 means no position is saved; the navigator turns it into index 0 or the last address.
        return -1;
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            context.unregisterReceiver(clockReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearWidgetRefreshing(String addressId) {
        // Blanks only the first widget found refreshing this address, then stops; other widgets on
        // the same address stay marked.
        Iterator it = refreshingWidgets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            int appWidgetId = (int) pair.getKey();
            String addressIdOld = (String) pair.getValue();
            if (addressIdOld.equals(addressId)) {
                refreshingWidgets.put(appWidgetId, "");
                break;
            }
        }
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            // Time ticks every minute
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setWidgetRefreshing(int widgetId, String addressId) {
        refreshingWidgets.put(widgetId, addressId);
    }

    public static void resetWidgetState(Context context) {
        try {
            // Removes every saved widget entry, so later position lookups return -1.
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            refreshingWidgets.clear();
        } catch (Exception ex) {

        }
    }

    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetIDUpdateDate.isEmpty())
                widgetIDUpdateDate = "{}";

            // The whole object is read, changed and written back: other widgets' entries are kept,
            // and this widget's key is added or replaced. Any failure is swallowed and leaves the
            // stored string unchanged.
            JSONObject widgetsIDJSONObj = new JSONObject(widgetIDUpdateDate);
            JSONObject jsonData = new JSONObject();
            jsonData.put("address_id", addressId);
            jsonData.put("address_position", addressPosition);
            widgetsIDJSONObj.put(String.valueOf(appWidgetId), jsonData);
            PreferenceHelper.saveWidgetIDUpdateDate(context, widgetsIDJSONObj.toString());
        } catch (Exception ex) {

        }
    }

    public static String getAddressId(Context context, int appWidgetId) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetIDUpdateDate.isEmpty())
                widgetIDUpdateDate = "{}";

            JSONObject widgetsIDJSONObj = new JSONObject(widgetIDUpdateDate);
            JSONObject jsonData = widgetsIDJSONObj.getJSONObject(String.valueOf(appWidgetId));
            return jsonData.getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        // Returns an empty string when the widget has no entry or the stored JSON cannot be read.
        return "";
    }
}
