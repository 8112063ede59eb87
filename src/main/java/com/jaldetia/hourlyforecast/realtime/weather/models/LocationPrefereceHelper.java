/*
 * Reads and writes one stored integer under the "POSITION" key through PreferenceHelper, using the
 * Context passed to each call.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int i, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", i, context);
    }

}
