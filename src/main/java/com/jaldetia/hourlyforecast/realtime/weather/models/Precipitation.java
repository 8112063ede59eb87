/*
 * Lists precipitation units, each with its unit code, and builds the WeatherUtils label for every
 * unit in declaration order. Because of that order, index i in the list matches the constant whose
 * ordinal is i.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"), in("in");

    protected String value;

    Precipitation(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static List<String> getList(Context context) {
        List<String> temp = new ArrayList<>();
        for (Precipitation type : Precipitation.values()) {
            temp.add(WeatherUtils.getUnitLabel(context, type));
        }
        return temp;
    }
}
