/*
 * Stores a minimum and maximum temperature as integers, both set by the constructor.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.radar;

public class RadarModel {
    public int minTemperature = 0;
    public int maxTemperature = 0;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
