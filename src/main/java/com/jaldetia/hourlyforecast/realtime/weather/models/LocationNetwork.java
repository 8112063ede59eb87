/*
 * Plain holder filled by Gson, whose field names match the reply's JSON keys; country_code is
 * public and the other fields are read through getters.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

/**
 * Reply of the IP location lookup.
 */
public class LocationNetwork {
    public String country_code;
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
