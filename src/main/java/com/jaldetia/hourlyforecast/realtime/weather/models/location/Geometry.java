/*
 * One constructor leaves location null, the other wraps a given Location as
 * ApplicationModules.addPlace does; with only a getter, the location cannot be replaced later.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocoding result.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
