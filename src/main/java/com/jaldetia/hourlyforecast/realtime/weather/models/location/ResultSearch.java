package com.jaldetia.hourlyforecast.realtime.weather.models.location;

import com.jaldetia.hourlyforecast.realtime.weather.models.address.CurrentLocation;

/**
 * Reply of an address search. It has the same "results" envelope as a reverse lookup; each result
 * is an Address (formatted_address and geometry).
 */
public class ResultSearch extends CurrentLocation {
}
