/*
 * Gson fills data from the reply; getData returns the stored list itself, so changes made by
 * callers reach this object.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "daily" block of a forecast reply; only its data list is read.
 */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
