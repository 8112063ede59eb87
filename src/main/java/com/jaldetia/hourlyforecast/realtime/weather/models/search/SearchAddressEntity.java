/*
 * Serializable search result holding an address name, a country name, latitude and longitude, with
 * empty or zero defaults.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
