/*
 * Moves each widget's selected address through the saved address list and saves the choice.
 * showNextAddress and showPreviousAddress read the widget's stored position and step it with
 * wrap-around. They save the new index with a location key built from the address's latitude and
 * longitude, then ask for every widget to be redrawn. loadAddress clamps a given position into the
 * list and saves it again, and fetchWeather looks up cached weather by that same key, so the key
 * saved here is what later drawing reads.
 */
package com.jaldetia.hourlyforecast.realtime.weather.widgets;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * Called from the provider's background load task with the key built from the same coordinates
     * that saveWidgetAddress stores.
     */
    public WeatherEntity fetchWeather(Context context, String entityId) {
        return ApplicationModules.getInstants().getWeatherData(context, entityId);
    }

    public void showPreviousAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetStateStore.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {
            // Only positions 1 to size-1 can step back. 0, the -1 returned when nothing is saved,
            // and an index left past a shorter list all take the wrap branch; e.g. size 3 and
            // position 0 give index 2.
            boolean isValid = addressPosition > 0 && addressPosition <= addressList.size() - 1;
            if (isValid) {
                // move previous
                Address addressEntity = addressList.get(addressPosition - 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()), addressPosition - 1);
            } else {
                // wrap around to the last address entity
                Address addressEntity = addressList.get(addressList.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()), addressList.size() - 1);
            }
        }

        // The redraw is requested even when the list is empty and nothing was saved.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getAddressPosition(context, appWidgetId));
    }

    public Address loadAddress(Context context, int addressPosition, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (!addressList.isEmpty()) {
            // Clamps into 0 to size-1, so the -1 of a widget with no saved entry becomes 0 and a
            // stale index becomes the last address; e.g. position 5 with 3 addresses gives 2.
            if (addressPosition < 0) {
                addressPosition = 0;
            }
            if (addressPosition >= addressList.size()) {
                addressPosition = addressList.size() - 1;
            }
            Address addressObj = addressList.get(addressPosition);
            WidgetStateStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(addressObj.getGeometry().getLocation().getLat(), addressObj.getGeometry().getLocation().getLng()), addressPosition);
            return addressObj;
        }

        // With no addresses, the widget entry is reset to an empty id and position 0, and the null
        // return makes the provider draw the empty layout.
        WidgetStateStore.saveWidgetAddress(context, appWidgetId, "", 0);
        return null;
    }

    public void showNextAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetStateStore.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {
            // A position at or past the last index wraps to 0; -1 is below it, so a widget with no
            // saved entry steps to index 0. Example: size 3 and position 2 give 0.
            boolean isLastAddress = addressPosition >= addressList.size() - 1;
            if (isLastAddress) {
                // move to first address entity
                Address addressObj = addressList.get(0);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(addressObj.getGeometry().getLocation().getLat(), addressObj.getGeometry().getLocation().getLng()), 0);
            } else {
                Address addressObj = addressList.get(addressPosition + 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(addressObj.getGeometry().getLocation().getLat(), addressObj.getGeometry().getLocation().getLng()), addressPosition + 1);
            }
        }

        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getAddressPosition(context, appWidgetId));
    }
}
