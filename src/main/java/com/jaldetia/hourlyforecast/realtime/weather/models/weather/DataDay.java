/*
 * Gson fills the fields by their JSON names. Only getters exist, so an entry is read-only once
 * parsed. Being Serializable lets a list of days go into the "KEY_DAY" argument that
 * DetailFragment reads with getSerializable.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.weather;

import java.io.Serializable;

/**
 * One entry of "daily.data" in a forecast reply. Times are unix seconds.
 */
public class DataDay implements Serializable {
    /**
     * Unix seconds like the other times, so multiply by 1000 before comparing with
     * System.currentTimeMillis().
     */
    private long time;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Numeric fields missing from the reply stay 0, which cannot be told apart from a real 0.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    /**
     * Text, unlike the numeric fields, so callers must parse it before doing arithmetic; an absent
     * key leaves it null, as with icon and precipType.
     */
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
