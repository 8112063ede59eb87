/*
 * Wraps the hourly list of a forecast reply, which Gson fills by field name.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of a forecast reply; only its data list is read.
 */
public class Hourly implements Serializable {
    /**
     * Stays null when the reply has no "data" key.
     */
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
