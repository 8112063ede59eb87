/*
 * Set only through a constructor or by Gson; the two values form ApplicationModules.getAddressId's
 * "lat,lng" key, so their exact values decide which cached weather is found.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.location;

import java.io.Serializable;

/**
 * The "geometry.location" object of a geocoding result.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
