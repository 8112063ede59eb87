/*
 * Serializable pairing of a key string with a list of search address entities.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
